package com.calsanix.jspwiki.plugin;

import java.util.Map;

import com.calsanix.jspwiki.WikiContext;

/**
 * A plugin called from wiki markup as <code>[{Name param='value' ...}]</code>.
 */
public interface WikiPlugin {

	/**
	 * Runs the plugin.
	 *
	 * @param context the context of the page being rendered
	 * @param params the plugin parameters; "_body" holds the text after the first line, "_cmdline" the parameter line
	 * @return the HTML the plugin renders
	 */
	String execute(WikiContext context, Map params) throws PluginException;
}
