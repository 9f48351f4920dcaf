package com.oblavel.codebeamer.wiki.plugins.googlemaps;

import com.calsanix.jspwiki.WikiContext;

/**
 * Renders wiki markup to HTML with the wiki engine of the context (the plugins of the markup run
 * as the context's plugin rendering interceptor allows).
 */
public class Wiki2HTMLConverter {

	public static String wiki2HTML(WikiContext context, String markup) {
		// A null markup is rendered as empty text rather than handed to the engine.
		return context.getEngine().textToHTML(context, markup != null ? markup : "");
	}
}
