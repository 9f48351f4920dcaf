package com.calsanix.jspwiki.parser;

import com.calsanix.jspwiki.WikiContext;

/**
 * Decides whether a plugin of the document is run when rendering, and may change what it renders.
 */
public interface IPluginRenderingInterceptor {

	/**
	 * @return true to run the plugin, false to render {@link #interceptNotRenderedPluginMarkup} instead
	 */
	boolean shouldExecute(WikiContext context, PluginContent pluginContent);

	/**
	 * @return the HTML to use for the output of a plugin that ran
	 */
	String interceptRenderedPluginResult(WikiContext context, PluginContent pluginContent, String rendered);

	/**
	 * @return the HTML to use for a plugin that was not run; pluginMarkup is its markup
	 */
	String interceptNotRenderedPluginMarkup(WikiContext context, PluginContent pluginContent, String pluginMarkup);

	/**
	 * @return the HTML to use for a plugin that failed; defaultErrorMessage is the error in HTML
	 */
	String handleException(WikiContext context, PluginContent pluginContent, Exception exception, String defaultErrorMessage);
}
