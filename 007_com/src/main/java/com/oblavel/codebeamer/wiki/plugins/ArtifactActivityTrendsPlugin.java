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
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.ArtifactActivityTrendsRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactActivityTrendsCommand;

/**
 * Chart of the reads or updates of documents and wiki pages per period and the period ("period", "grouping"); id lists are given comma separated.
 */
public class ArtifactActivityTrendsPlugin extends AbstractTimeIntervalCommandWikiPlugin<ArtifactActivityTrendsCommand> {

	public ArtifactActivityTrendsPlugin() {
		// Starts from the time interval initializer so period and grouping still bind; only the id
		// list editor is added.
		AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer initializer = new AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
				// Binds "artifactId" from a comma separated string such as 12,34 into a list of
				// integers.
				registry.registerCustomEditor(List.class, "artifactId", new CommaStringToIntegerListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public ArtifactActivityTrendsCommand createCommand() throws PluginException {
		return new ArtifactActivityTrendsCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, ArtifactActivityTrendsCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		// The template draws the chart through this support object, which pairs the bound command
		// with its renderer.
		model.put("chartSupport", new HighchartsPluginSupport<ArtifactActivityTrendsCommand>(this, command, new ArtifactActivityTrendsRenderer()));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "artifactActivityTrends-plugin.vm";
	}
}
