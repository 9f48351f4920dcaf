package com.oblavel.codebeamer.wiki.plugins.recentactivities;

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
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.ProjectActivityTrendsChartRenderer;

/**
 * Chart of the activities (reads, updates) in projects per period and the period ("period", "grouping"); id lists are given comma separated.
 */
public class ProjectActivityTrendsPlugin extends AbstractTimeIntervalCommandWikiPlugin<ProjectActivityTrendsCommand> {

	/**
	 * Adds only the projectId editor to a time interval binding initializer, then installs that
	 * initializer for this plugin.
	 */
	public ProjectActivityTrendsPlugin() {
		AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer initializer = new AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
				registry.registerCustomEditor(List.class, "projectId", new CommaStringToIntegerListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public ProjectActivityTrendsCommand createCommand() throws PluginException {
		return new ProjectActivityTrendsCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, ProjectActivityTrendsCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		// The chart is not built here. The template gets the support object holding this plugin,
		// the command and the renderer.
		model.put("chartSupport", new HighchartsPluginSupport<ProjectActivityTrendsCommand>(this, command, new ProjectActivityTrendsChartRenderer()));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "projectActivityTrends-plugin.vm";
	}
}
