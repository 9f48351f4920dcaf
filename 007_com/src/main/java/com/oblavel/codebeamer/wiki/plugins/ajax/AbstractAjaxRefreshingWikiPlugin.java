package com.oblavel.codebeamer.wiki.plugins.ajax;

import java.util.HashMap;
import java.util.Map;

import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

/**
 * Base of the command plugins whose output can be refreshed in place by an ajax request: the request
 * names the plugin's class ("pluginType") and its id on the page ("pluginId"), and its parameters are
 * the plugin's parameters. The model gets these, so the template can build the refresh request, and
 * whether this rendering is such a refresh.
 */
public abstract class AbstractAjaxRefreshingWikiPlugin<Command> extends AbstractCommandWikiPlugin<Command> {

	/**
	 * False for a normal page rendering. Set to true when the output is rendered for a refresh
	 * request.
	 */
	private boolean ajaxRendering = false;

	/**
	 * @return the model of the template, made from the bound command
	 */
	protected abstract Map populateModelInternal(DataBinder binder, Command command, Map params) throws PluginException;

	@Override
	protected Map populateModel(DataBinder binder, Command command, Map params) throws PluginException {
		// The subclass's model is copied in first, so pluginId, pluginType and ajaxRendering
		// overwrite keys of the same name. A null model is allowed.
		Map model = new HashMap();
		Map internal = populateModelInternal(binder, command, params);
		if (internal != null) {
			model.putAll(internal);
		}
		model.put("pluginId", getPluginId());
		// The runtime class name, so a refresh request names the concrete subclass rather than
		// this base class.
		model.put("pluginType", getClass().getName());
		model.put("ajaxRendering", Boolean.valueOf(ajaxRendering));
		return model;
	}

	/**
	 * @return true if this rendering refreshes the plugin's output by an ajax request
	 */
	public boolean isAjaxRendering() {
		return ajaxRendering;
	}

	public void setAjaxRendering(boolean ajaxRendering) {
		this.ajaxRendering = ajaxRendering;
	}
}
