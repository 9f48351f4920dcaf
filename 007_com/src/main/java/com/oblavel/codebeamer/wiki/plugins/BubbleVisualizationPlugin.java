package com.oblavel.codebeamer.wiki.plugins;

import java.util.HashMap;
import java.util.Map;

import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsPluginSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.BubbleVisualizationRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.BubbleVisualizationCommand;

/**
 * Bubble chart of the items of a release ([{BubbleVisualization releaseId=... xAxisFieldId=... yAxisFieldId=...
 * bubbleSizeFieldId=...}], made by BubbleChartController): each item at its values of two fields, sized by a third.
 */
public class BubbleVisualizationPlugin extends AbstractCommandWikiPlugin<BubbleVisualizationCommand> {

	@Override
	public BubbleVisualizationCommand createCommand() throws PluginException {
		return new BubbleVisualizationCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, BubbleVisualizationCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		// The template draws the chart through this support object, which pairs the bound command
		// with the bubble renderer.
		model.put("chartSupport", new HighchartsPluginSupport<BubbleVisualizationCommand>(this, command, new BubbleVisualizationRenderer()));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "bubbleVisualization-plugin.vm";
	}
}
