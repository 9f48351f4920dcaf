package com.oblavel.codebeamer.wiki.plugins.base;

import com.calsanix.jspwiki.plugin.PluginException;

/**
 * A plugin error whose message is meant for the reader of the page.
 */
public class NamedPluginException extends PluginException {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown e.g. for an unknown or invalid projectId, with the offending value in the message.
	 */
	public NamedPluginException(String message) {
		super(message);
	}

	public NamedPluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
