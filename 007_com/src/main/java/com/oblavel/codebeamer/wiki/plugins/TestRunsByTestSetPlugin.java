package com.oblavel.codebeamer.wiki.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.wiki.plugins.ajax.AjaxUrlGenerator;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.DefaultWebBindingInitializer;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsPluginSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.TestRunsByTestSetRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByTestSetCommand;

/**
 * Shows the test runs grouped by test set and result: as a chart ("chartSupport") and/or as a table loaded from "tableUrl", as
 * the "display" parameter says. Tracker ids are given comma separated.
 */
public class TestRunsByTestSetPlugin extends AbstractCommandWikiPlugin<TestRunsByTestSetCommand> {

	/**
	 * Builds the URL from which the test set table is loaded, from the command's parameters.
	 */
	@Autowired
	private AjaxUrlGenerator ajaxUrlGenerator;

	/**
	 * Only trackerId is bound from comma separated ids, e.g. "4,6" becomes [4, 6]. Other List
	 * properties keep the default binding.
	 */
	public TestRunsByTestSetPlugin() {
		DefaultWebBindingInitializer initializer = new DefaultWebBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
					registry.registerCustomEditor(List.class, "trackerId", new CommaStringToIntegerListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public TestRunsByTestSetCommand createCommand() throws PluginException {
		return new TestRunsByTestSetCommand();
	}

	/**
	 * Both chart and table inputs are always built. "display" is only passed on, and the template
	 * chooses what to show.
	 */
	@Override
	protected Map populateModel(DataBinder binder, TestRunsByTestSetCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		model.put("display", command.getDisplay());
		model.put("chartSupport", new HighchartsPluginSupport<TestRunsByTestSetCommand>(this, command, new TestRunsByTestSetRenderer()));
		// The URL from the generator gets the context path in front so it can be requested from
		// the page.
		model.put("tableUrl", getContextPath() + ajaxUrlGenerator.generateUrl(command));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "testRunsByTestSet-plugin.vm";
	}
}
