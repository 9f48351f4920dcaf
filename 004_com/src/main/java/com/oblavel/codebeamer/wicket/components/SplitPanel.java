package com.oblavel.codebeamer.wicket.components;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class SplitPanel extends Panel {

	public SplitPanel(String id) {
		super(id);
		add(createLeftPanelContent("leftPanelContent"));
		add(createRightPanelContent("rightPanelContent"));

		setOutputMarkupId(true);
		// The markup id is forced to be output just above, so the client init call can find this
		// panel.
		String initJavascript = String.format("YAHOO.util.Event.onDOMReady(function() { SplitPanel_init('%s') });", getMarkupId());
		// Init runs only on full page loads; Ajax re-renders of this panel do not run it again.
		add(new ExecuteJavascriptBehavior(initJavascript).setExecuteOnAjax(false));
	}

	/**
	 * Return the content of the left part panel.
	 *
	 * @param id
	 * @return
	 */
	public abstract Component createLeftPanelContent(String id);

	/**
	 * Return the content of the right part panel.
	 *
	 * @param id
	 * @return
	 */
	public abstract Component createRightPanelContent(String id);

}
