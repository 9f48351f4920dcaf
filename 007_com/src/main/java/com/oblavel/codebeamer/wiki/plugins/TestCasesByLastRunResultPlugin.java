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
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.TestCasesByLastRunResultChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.TestCasesByLastRunResultCommand;

/**
 * Shows the test cases grouped by the result of their last run: as a chart ("chartSupport") and/or as a table loaded from "tableUrl", as
 * the "display" parameter says. Tracker ids are given comma separated.
 */
public class TestCasesByLastRunResultPlugin extends AbstractCommandWikiPlugin<TestCasesByLastRunResultCommand> {

	/**
	 * Builds the URL from which the table part is loaded, from the command's parameters.
	 */
	@Autowired
	private AjaxUrlGenerator ajaxUrlGenerator;

	/**
	 * trackerId and configurationId are bound from comma separated ids, e.g. "3,4" becomes [3, 4].
	 * Other List properties keep the default binding.
	 */
	public TestCasesByLastRunResultPlugin() {
		DefaultWebBindingInitializer initializer = new DefaultWebBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
					registry.registerCustomEditor(List.class, "trackerId", new CommaStringToIntegerListPropertyEditor());
					registry.registerCustomEditor(List.class, "configurationId", new CommaStringToIntegerListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public TestCasesByLastRunResultCommand createCommand() throws PluginException {
		return new TestCasesByLastRunResultCommand();
	}

	/**
	 * The chart support and the table URL are always put in the model. Which of them is shown is
	 * left to the template, through "display".
	 */
	@Override
	protected Map populateModel(DataBinder binder, TestCasesByLastRunResultCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		model.put("display", command.getDisplay());
		model.put("chartSupport", new HighchartsPluginSupport<TestCasesByLastRunResultCommand>(this, command, new TestCasesByLastRunResultChartRenderer()));
		// The generated URL lacks the context path, so it is put in front.
		model.put("tableUrl", getContextPath() + ajaxUrlGenerator.generateUrl(command));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "testCasesByLastRunResult-plugin.vm";
	}
}
