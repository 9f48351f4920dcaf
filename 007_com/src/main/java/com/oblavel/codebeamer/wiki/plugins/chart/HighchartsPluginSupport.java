package com.oblavel.codebeamer.wiki.plugins.chart;

import javax.servlet.http.HttpServletRequest;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.AbstractHighchartRendererTemplate;

/**
 * Put in the model of a chart plugin (as "chartSupport"): its template calls render() to draw
 * the chart of the plugin's bound command with the renderer.
 */
public class HighchartsPluginSupport<C> {

	private final AbstractCommandWikiPlugin<C> plugin;
	private final C command;
	private final AbstractHighchartRendererTemplate<C, ?> renderer;

	public HighchartsPluginSupport(AbstractCommandWikiPlugin<C> plugin, C command, AbstractHighchartRendererTemplate<C, ?> renderer) {
		this.plugin = plugin;
		this.command = command;
		this.renderer = renderer;
		// The renderer is bound to the plugin at construction. A renderer passed to several
		// supports points at the last plugin.
		renderer.setPlugin(plugin);
	}

	/**
	 * @return the HTML of the chart (or its image) for the plugin's request
	 */
	public String render() throws Exception {
		// Read at render time from the plugin's current wiki context, so render has to run after
		// execute has stored that context.
		HttpServletRequest request = plugin.getWikiContext().getHttpRequest();
		// Dependencies are injected into the renderer from the request on every render.
		ControllerUtils.autoWire(renderer, request);
		return renderer.render(request, command);
	}
}
