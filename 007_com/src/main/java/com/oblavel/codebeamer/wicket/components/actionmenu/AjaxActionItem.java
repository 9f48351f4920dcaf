package com.oblavel.codebeamer.wicket.components.actionmenu;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * A action menu item which will call by an asynchronous way with AJAX the {@link AjaxActionItem#response(AjaxRequestTarget)} method.
 * <br>
 * The generated click script stops the event from being bubbled up.
 */
public abstract class AjaxActionItem extends ActionItem {

    /**
     * When this is true, will also stop the event to be bubbled by calling YAHOO.util.Event.stopEvent
     */
    protected final boolean stopEvent = true;

    /**
     * A behaviour which delegates to the response method of the AjaxActionItem.
     */
    private final class MyAjaxBehaviour extends AbstractDefaultAjaxBehavior {
		/**
		 * Forwards the Ajax callback to the item's abstract response method.
		 */
		protected void respond(AjaxRequestTarget target) {
			AjaxActionItem.this.response(target);
		}

		@Override
		public CharSequence getCallbackScript() {
			return super.getCallbackScript();
		}
	}

	private static final Logger logger = Logger.getLogger(AjaxActionItem.class);

    /**
     * constructor
     */
    public AjaxActionItem() {
        super();
    }

    /**
     * constructor
     * @param label
     * @param url
     */
    public AjaxActionItem(String label, String url) {
        super(label, url);
    }

	/**
	 * One behavior per item, which is why ActionMenu checks before adding it again.
	 */
	private MyAjaxBehaviour ajaxCallback = new MyAjaxBehaviour();

	/** {@inheritDoc} */
	@Override
	public String getOnClick() {
		// A non-empty onclick of the base item runs first, with a ';' added when missing so the
		// callback script forms a separate statement.
		String script = "";
        String onClick = super.getOnClick();
        if(!StringUtils.isEmpty(onClick)) {
        	script = onClick;
        	if(!script.endsWith(";")) {
        		script = script + ";";
        	}
        }
        script = script + ajaxCallback.getCallbackScript().toString();

        // stopEvent is final and true, so the stopEvent call is always prepended, ahead of the
        // custom onclick as well.
        if(stopEvent) {
            // Stops the event from being bubbled
        	script = "YAHOO.util.Event.stopEvent(event);" + script;
        }
		if(logger.isDebugEnabled()) {
			logger.debug("Using script: " + script);
		}
        return script;
	}

	/**
	 * @return the the behavior needed to register in order to make the Ajax call possible
	 */
	protected AbstractDefaultAjaxBehavior getAjaxBehavior() {
		// Must be added to a component before getOnClick is rendered, since the callback script
		// needs the component it is attached to.
		return ajaxCallback;
	}

	/**
	 * This method should be implemented in order to handle the event coming from the menu item.
	 * @param target
	 */
	protected abstract void response(AjaxRequestTarget target);
}
