package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.DefaultPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.PluginContent;

/**
 * Inherited from default plugin output interceptor. Wraps every plugin output in a distinguished div tag,
 * so the output of the transformed WIKI text into HTML can be postprocessed.
 */
public class WrappingPluginRenderingInterceptor extends DefaultPluginRenderingInterceptor {

	private static final String WRAPPER = "<div class=\"wrapped-plugin-content\">%s</div>";

	@Override
	public String interceptRenderedPluginResult(final WikiContext context, final PluginContent pluginContent, String rendered)
	{
		// Null from the default interceptor is passed through unwrapped, so no empty wrapper div
		// is emitted.
		rendered = super.interceptRenderedPluginResult(context, pluginContent, rendered);

		if (rendered == null) {
			return null;
		}

		// The class attribute marks plugin output so later HTML processing can find it.
		return String.format(WRAPPER, rendered);
	}

}
