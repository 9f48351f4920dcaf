package com.calsanix.jspwiki.plugin;

import com.calsanix.jspwiki.WikiException;

/**
 * Thrown by a plugin that cannot be run; its message is shown in place of the plugin.
 */
public class PluginException extends WikiException {
	private static final long serialVersionUID = 1L;

	public PluginException(String message) {
		super(message);
	}

	public PluginException(String message, Throwable cause) {
		super(message, cause);
	}

	public PluginException(Throwable cause) {
		// A null cause gives a null message; otherwise the cause's own message is the one shown in
		// place of the plugin.
		super(cause != null ? cause.getMessage() : null, cause);
	}
}
