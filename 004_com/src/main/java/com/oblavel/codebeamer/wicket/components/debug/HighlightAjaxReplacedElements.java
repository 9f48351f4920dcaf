/*
 * Adds a script and a stylesheet to the page head, on top of the base Ajax behavior's head output.
 * Its respond does nothing, so its only effect is loading these two resources.
 */
package com.oblavel.codebeamer.wicket.components.debug;

import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.resources.JavascriptResourceReference;

/**
 * Switches replaced elements in to highlight mode when an AJAX addComponents event happens.
 *
 */
public class HighlightAjaxReplacedElements extends AbstractDefaultAjaxBehavior {
    private JavascriptResourceReference jsRef = new JavascriptResourceReference(HighlightAjaxReplacedElements.class, "HighlightAjaxReplacedElements.js");
    private ResourceReference cssRef = new ResourceReference(HighlightAjaxReplacedElements.class, "HighlightAjaxReplacedElements.css");

    @Override
    public void renderHead(final IHeaderResponse response) {
        // Calling super first puts the base Ajax head output ahead of the two references added
        // below.
        super.renderHead(response);
        response.renderJavascriptReference(jsRef);
        response.renderCSSReference(cssRef);
    }

    // making this behavior AJAX capable
    @Override
    protected void respond(final AjaxRequestTarget target) {
        // do nothing
    }

}
