package com.oblavel.codebeamer.wicket.components;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class AjaxFormSubmitter extends Panel {

    // This invisible button is used to submit the form on AJAX way
    private AjaxButton hiddenAjaxFormSubmit;

    public AjaxFormSubmitter(final String id, Form form) {
        super(id);
        hiddenAjaxFormSubmit = new AjaxButton("hiddenAjaxFormSubmit", form) {

            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                AjaxFormSubmitter.this.onSubmit(target, form);
            }
        };
        // The markup id must be written out, because the submit script looks the button up by that
        // id.
        hiddenAjaxFormSubmit.setOutputMarkupId(true);
        add(hiddenAjaxFormSubmit);
    }

    public String getSubmitterMarkupId() {
        return this.hiddenAjaxFormSubmit.getMarkupId();
    }

    /**
     * Returns a javascript that clicks the hidden submit button.
     *
     * @return the javascript submitting the form
     */
    public String getSubmitFormJavascript() {
        // The script calls the hidden button's onclick handler directly, so it only works once
        // that button has been rendered with the markup id used here.
        String onchangeScript = String.format("var elem = document.getElementById('%s');\n"
                + " elem.onclick();", hiddenAjaxFormSubmit.getMarkupId());

        return onchangeScript;
    }

    /**
     * @param component component, the onchange event submits the form
     */
    public void attachBehaviour(Component component) {
        String onchangeScript = getSubmitFormJavascript();
        // This replaces any existing onchange attribute on the component rather than appending to
        // it.
        component.add(new SimpleAttributeModifier("onchange", onchangeScript));
    }

    /**
     * Override this method to handle the submit event
     *
     * @param target
     * @param form
     */
    protected abstract void onSubmit(AjaxRequestTarget target, Form<?> form);
}
