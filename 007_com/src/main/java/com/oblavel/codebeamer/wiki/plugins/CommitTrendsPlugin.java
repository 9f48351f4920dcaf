package com.oblavel.codebeamer.wiki.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTimeIntervalCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsPluginSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.CommitTrendsChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.CommitTrendsPluginCommand;

/**
 * Chart of the commits of repositories per period and the period ("period", "grouping"); id lists are given comma separated.
 */
public class CommitTrendsPlugin extends AbstractTimeIntervalCommandWikiPlugin<CommitTrendsPluginCommand> {

	public CommitTrendsPlugin() {
		// Starts from the time interval initializer so period and grouping still bind; only the
		// repository id editor is added.
		AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer initializer = new AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
				// Binds "repositoryId" from a comma separated string such as 3,7 into a list of
				// integers.
				registry.registerCustomEditor(List.class, "repositoryId", new CommaStringToIntegerListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public CommitTrendsPluginCommand createCommand() throws PluginException {
		return new CommitTrendsPluginCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, CommitTrendsPluginCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		// The template draws the chart through this support object, which pairs the bound command
		// with the commit renderer.
		model.put("chartSupport", new HighchartsPluginSupport<CommitTrendsPluginCommand>(this, command, new CommitTrendsChartRenderer()));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "commitTrends-plugin.vm";
	}
}
