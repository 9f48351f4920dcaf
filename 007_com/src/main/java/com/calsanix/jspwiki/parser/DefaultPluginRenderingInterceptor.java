package com.calsanix.jspwiki.parser;

import com.calsanix.jspwiki.WikiContext;

/**
 * Runs every plugin and keeps its output; a plugin not run is shown as its (escaped) markup,
 * a failing one as the error message.
 */
public class DefaultPluginRenderingInterceptor implements IPluginRenderingInterceptor {

	@Override
	public boolean shouldExecute(WikiContext context, PluginContent pluginContent) {
		return true;
	}

	@Override
	public String interceptRenderedPluginResult(WikiContext context, PluginContent pluginContent, String rendered) {
		return rendered;
	}

	@Override
	public String interceptNotRenderedPluginMarkup(WikiContext context, PluginContent pluginContent, String pluginMarkup) {
		// The markup is escaped so it shows as text instead of being read as HTML.
		return JSPWikiMarkupParser.escapeHTMLEntities(pluginMarkup);
	}

	@Override
	public String handleException(WikiContext context, PluginContent pluginContent, Exception exception, String defaultErrorMessage) {
		// The default message is already HTML and is used as it is.
		return defaultErrorMessage;
	}
}
