package com.oblavel.codebeamer.wiki.plugins.command.base;

/**
 * Base of the commands the parameters of a wiki plugin are bound to; holds the plugin's body
 * (the text after the parameters).
 */
public abstract class AbstractWikiPluginCommand {

	/** the body of the plugin */
	private String pluginBody;

	public String getPluginBody() {
		return pluginBody;
	}

	/**
	 * Stored as given; null until set.
	 */
	public void setPluginBody(String pluginBody) {
		this.pluginBody = pluginBody;
	}

}
