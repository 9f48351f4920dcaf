package com.oblavel.codebeamer.wiki.plugins.issuecounttrends;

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
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.IssueCountTrendsChartRenderer;

/**
 * Chart of the created and resolved tracker items per period and the period ("period", "grouping"); id lists are given comma separated.
 */
public class IssueCountTrendsPlugin extends AbstractTimeIntervalCommandWikiPlugin<IssueCountTrendsCommand> {

	/**
	 * Starts from a time interval binding initializer and adds the id list editors to it. That
	 * initializer is then installed as the plugin's web binding initializer.
	 */
	public IssueCountTrendsPlugin() {
		AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer initializer = new AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
				// Editors are registered per property, so only projectId and trackerId are split.
				// For example, "1,2,3" binds as an Integer list of 1, 2 and 3.
				registry.registerCustomEditor(List.class, "projectId", new CommaStringToIntegerListPropertyEditor());
				registry.registerCustomEditor(List.class, "trackerId", new CommaStringToIntegerListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public IssueCountTrendsCommand createCommand() throws PluginException {
		return new IssueCountTrendsCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, IssueCountTrendsCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		// No chart data is computed here. The template gets a support object holding this plugin,
		// the command and the renderer.
		model.put("chartSupport", new HighchartsPluginSupport<IssueCountTrendsCommand>(this, command, new IssueCountTrendsChartRenderer()));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "issueCountTrends-plugin.vm";
	}
}
