/*
 * An abstract menu action whose click script first runs any plain onClick script it was given and
 * then fires a Wicket Ajax callback, whose server-side handling is passed to the subclass's
 * response method. Each item owns one behaviour instance, which ActionMenu attaches to its label
 * before rendering. That lets the callback script built here point at that component. Subclasses
 * supply only response; the script building and behaviour wiring are shared.
 */
package com.oblavel.codebeamer.wicket.components.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * An {@link ActionItem} with an {@link AbstractDefaultAjaxBehavior}
 */
public abstract class AjaxActionItem extends ActionItem {

    /**
     * Being final and initialised to true, this makes getOnClick prefix every script with the
     * event-stopping call.
     */
    protected final boolean stopEvent = true;

    /**
     * A non-static inner class, so respond can reach the enclosing item and call its response
     * method.
     */
    private final class MyAjaxBehaviour extends AbstractDefaultAjaxBehavior {
        @Override
        protected void respond(AjaxRequestTarget target) {
            AjaxActionItem.this.response(target);
        }

        /**
         * Returns the inherited callback script unchanged.
         */
        @Override
        public CharSequence getCallbackScript() {
            CharSequence callbackScript = super.getCallbackScript();
            return callbackScript;
        }

    }

    private static final Logger logger = Logger.getLogger(AjaxActionItem.class);

    public AjaxActionItem(String label, boolean groupTitle) {
        super(label, groupTitle);
    }

    public AjaxActionItem(String label, String url, boolean disabled) {
        super(label, url, disabled);
    }

    public AjaxActionItem(String label, String url, String onClick, boolean disabled) {
        super(label, url, onClick, disabled);
    }

    public AjaxActionItem(String label, String url, String onClick, String toolTip, boolean groupTitle, boolean selected, boolean disabled, boolean hiddenFromSearchAgents) {
        super(label, url, onClick, toolTip, groupTitle, selected, disabled, hiddenFromSearchAgents);
    }

    public AjaxActionItem(String label, String url, String onClick) {
        super(label, url, onClick);
    }

    public AjaxActionItem(String label, String url) {
        super(label, url);
    }

    /**
     * Created once per item; getAjaxBehavior hands out this same instance, so the contains check
     * in ActionMenu.renderActions keeps it from being added twice across renders.
     */
    private MyAjaxBehaviour ajaxCallback = new MyAjaxBehaviour();

    /**
     * @return super.getOnClick followed by {@link AbstractDefaultAjaxBehavior#getCallbackScript()}, prefixed with a call stopping the event
     */
    @Override
    public String getOnClick() {
        String script = "";

        String onClick = super.getOnClick();
        // A null or empty onClick adds nothing. Otherwise a missing semicolon is appended, so
        // "doX()" becomes "doX();" before the callback script is joined on.
        if (!StringUtils.isEmpty(onClick)) {
            script = onClick;
            if (!script.endsWith(";")) {
                script += ";";
            }
        }

        script += ajaxCallback.getCallbackScript().toString();

        // For onClick "doX()" the result is "YAHOO.util.Event.stopEvent(event);doX();" followed by
        // the callback script. The prefix relies on a variable named event being in scope where
        // the handler runs.
        if (stopEvent) {
            script = "YAHOO.util.Event.stopEvent(event);" + script;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Using script: " + script);
        }

        return script;
    }

    /**
     * Read by ActionMenu.renderActions, which adds it to the menu label.
     */
    protected AbstractDefaultAjaxBehavior getAjaxBehavior() {
        return ajaxCallback;
    }

    /**
     * Method called when AJAX is called by user
     */
    protected abstract void response(AjaxRequestTarget target);
}
