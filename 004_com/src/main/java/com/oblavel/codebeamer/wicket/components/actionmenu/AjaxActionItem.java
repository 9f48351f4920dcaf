/*
 * An action menu item whose click fires a Wicket Ajax callback. Each item owns one callback
 * behavior. getOnClick adds that behavior's callback script after any configured onclick script,
 * and on the server the behavior's respond passes the request to the abstract response method. The
 * behavior works only after it is attached to a component, which ActionMenu does through
 * getAjaxBehavior while rendering.
 */
package com.oblavel.codebeamer.wicket.components.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;

public abstract class AjaxActionItem extends ActionItem {

    /**
     * This is fixed at true, so getOnClick always puts a YUI stopEvent call in front, which stops
     * the click event's default action and propagation.
     */
    protected final boolean stopEvent = true;

    /**
     * Ajax behavior delegating the response to {@link AjaxActionItem#response(AjaxRequestTarget)}
     */
    private final class MyAjaxBehaviour extends AbstractDefaultAjaxBehavior {
        @Override
        protected void respond(AjaxRequestTarget target) {
            AjaxActionItem.this.response(target);
        }

        @Override
        public CharSequence getCallbackScript() {
            return super.getCallbackScript();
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

    public AjaxActionItem(String label, String url, String onClick, String toolTip, boolean groupTitle,
            boolean selected, boolean disabled, boolean hiddenFromSearchAgents) {
        super(label, null, url, onClick, toolTip, groupTitle, selected, disabled, hiddenFromSearchAgents);
    }

    public AjaxActionItem(String label, String url, String onClick) {
        super(label, url, onClick);
    }

    public AjaxActionItem(String label, String url) {
        super(label, url);
    }

    /**
     * One behavior per item, created with the item. ActionMenu checks for this same instance
     * before adding it.
     */
    private MyAjaxBehaviour ajaxCallback = new MyAjaxBehaviour();

    @Override
    public String getOnClick() {
        // append the Ajax callback script to the configured onclick script

        String script = "";
        String onClick = super.getOnClick();
        // For example, an onclick of "foo()" becomes "foo();" before the callback is appended, and
        // an empty or null onclick leaves only the callback script.
        if (!StringUtils.isEmpty(onClick)) {
            script = onClick;
            if (!script.endsWith(";")) {
                script += ";";
            }
        }

        script += ajaxCallback.getCallbackScript().toString();
        if (stopEvent) {
            // The result looks like "YAHOO.util.Event.stopEvent(event);foo();" followed by the
            // callback, and it relies on an event variable in the inline handler's scope.
            script = "YAHOO.util.Event.stopEvent(event);" + script;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Using script: " + script);
        }

        return script;
    }

    /**
     * @return the ajaxCallback
     */
    protected AbstractDefaultAjaxBehavior getAjaxBehavior() {
        return ajaxCallback;
    }

    // Override this for providing the ajax response
    protected abstract void response(AjaxRequestTarget target);

}
