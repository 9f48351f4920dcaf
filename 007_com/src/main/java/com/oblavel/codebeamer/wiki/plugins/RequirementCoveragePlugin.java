package com.oblavel.codebeamer.wiki.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.DefaultWebBindingInitializer;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsPluginSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.RequirementCoverageChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.RequirementCoverageCommand;

/**
 * Chart of how many requirements are covered by test cases; id lists are given comma separated.
 */
public class RequirementCoveragePlugin extends AbstractCommandWikiPlugin<RequirementCoverageCommand> {

	/**
	 * Only these three properties are bound from comma separated ids, e.g. "12,34" becomes [12,
	 * 34], so one wiki parameter can name several trackers or types.
	 */
	public RequirementCoveragePlugin() {
		DefaultWebBindingInitializer initializer = new DefaultWebBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
				registry.registerCustomEditor(List.class, "trackerId", new CommaStringToIntegerListPropertyEditor());
				registry.registerCustomEditor(List.class, "trackerTypeId", new CommaStringToIntegerListPropertyEditor());
				registry.registerCustomEditor(List.class, "sourceTrackerId", new CommaStringToIntegerListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public RequirementCoverageCommand createCommand() throws PluginException {
		return new RequirementCoverageCommand();
	}

	/**
	 * The template gets the bound command and the chart support built from it. The chart data
	 * itself is produced by RequirementCoverageChartRenderer, not here.
	 */
	@Override
	protected Map populateModel(DataBinder binder, RequirementCoverageCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		model.put("chartSupport", new HighchartsPluginSupport<RequirementCoverageCommand>(this, command, new RequirementCoverageChartRenderer()));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "requirementCoverage-plugin.vm";
	}
}
