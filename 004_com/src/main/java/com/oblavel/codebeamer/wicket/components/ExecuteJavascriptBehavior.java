package com.oblavel.codebeamer.wicket.components;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.util.string.JavascriptUtils;

/**
 * Attach this behavior to any component to render some additional javascript,
 * which will be executed after the component is rendered.
 *
 * Normally executed once per request, on Ajax or on-loading.
 *
 *
 */
public class ExecuteJavascriptBehavior extends AbstractBehavior {

    private static final Logger logger = Logger.getLogger(ExecuteJavascriptBehavior.class);

    /**
     * Static script to inject into the response
     */
    private String javascript;

    /**
     * @param javascript the script to render
     */
    public ExecuteJavascriptBehavior(String javascript) {
        setJavascript(javascript);
    }

    public ExecuteJavascriptBehavior() {
        // Empty ctor
    }

    /**
     * behavior should be executed on AJAX
     */
    private boolean executeOnAjax = true;
    /**
     * behavior should be executed on normal request
     */
    private boolean executeOnNonAjax = true;

    /**
     * When true, the script is automatically removed after the first call, when it is rendered.
     */
    private boolean temporary = false;

    /**
     * Register the onReady execution
     */
    private boolean executeOnDomReady = false;

    /**
     * This is empty; the temporary flag is only stored here and acted on elsewhere.
     */
    public void onRequest() {
    }

    @Override
    public void onRendered(Component component) {
        super.onRendered(component);

        renderJavascript(component);
    }

    /**
     * Evaluates and writes JS into the response.
     *
     * @param component
     */
    private void renderJavascript(final Component component) {
        // A null or empty script writes nothing, whichever request kind is active.
        if (StringUtils.isEmpty(javascript)) {
            // No script
            return;
        }

        // The request counts as Ajax exactly when an Ajax request target is bound to the current
        // request.
        boolean ajax = AjaxRequestTarget.get() != null;

        // render only the right scenario
        if ((ajax && executeOnAjax) || (!ajax && executeOnNonAjax)) {
            String script = decorateScript(javascript);

            // A subclass's decorateScript may return empty to skip the write.
            if (StringUtils.isEmpty(script)) {
                logger.debug("The decorated script is empty, skipping");
                return;
            }

            if (logger.isInfoEnabled()) {
                logger.info("Sending javascript to client:" + script);
            }
            // The script is written straight after the component's own markup, because this runs
            // from onRendered.
            JavascriptUtils.writeJavascript(component.getResponse(), script, null);
        }
    }

    /**
     * Decorate a dynamic JS, add prolog.
     * @param script
     * @return
     */
    protected String decorateScript(String script) {
        if (executeOnDomReady) {
            // When enabled, the script is wrapped so that it runs only after the DOM is ready.
            script = String.format("YAHOO.util.Event.onDOMReady(function(){%s});", script);
        }

        return script;
    }

    public String getJavascript() {
        return javascript;
    }

    public void setJavascript(String javascript) {
        this.javascript = javascript;
    }

    public boolean isExecuteOnAjax() {
        return executeOnAjax;
    }

    public ExecuteJavascriptBehavior setExecuteOnAjax(boolean executeOnAjax) {
        this.executeOnAjax = executeOnAjax;
        return this;
    }

    public boolean isExecuteOnNonAjax() {
        return executeOnNonAjax;
    }

    public ExecuteJavascriptBehavior setExecuteOnNonAjax(boolean executeOnNonAjax) {
        this.executeOnNonAjax = executeOnNonAjax;
        return this;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public ExecuteJavascriptBehavior setTemporary(boolean temporary) {
        this.temporary = temporary;
        return this;
    }

    public boolean isExecuteOnDomReady() {
        return executeOnDomReady;
    }

    /**
     * Toggle execute on DOM ready.
     * @param executeOnDomReady
     */
    public void setExecuteOnDomReady(boolean executeOnDomReady) {
        this.executeOnDomReady = executeOnDomReady;
    }
}
