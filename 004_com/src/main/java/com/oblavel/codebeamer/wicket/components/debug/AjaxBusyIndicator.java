/*
 * Adds the AjaxBusyIndicator.js script to the page head after the base Ajax behavior's own head
 * output. Its respond is empty, so an Ajax call to it returns with nothing added to the target.
 */
package com.oblavel.codebeamer.wicket.components.debug;

import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.resources.JavascriptResourceReference;

/**
 * Ajax busy indicator.
 *
 */
public class AjaxBusyIndicator extends AbstractDefaultAjaxBehavior {
    private JavascriptResourceReference jsRef = new JavascriptResourceReference(AjaxBusyIndicator.class, "AjaxBusyIndicator.js");

    @Override
    public void renderHead(final IHeaderResponse response) {
        // Calling super first keeps the base Ajax head output before the script reference.
        super.renderHead(response);
        response.renderJavascriptReference(jsRef);
    }

    // making the AjaxBusyIndicator AJAX capable
    @Override
    protected void respond(final AjaxRequestTarget target) {
        // do nothing
    }

}
