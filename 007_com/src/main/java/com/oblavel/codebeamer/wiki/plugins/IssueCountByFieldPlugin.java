package com.oblavel.codebeamer.wiki.plugins;

import java.beans.PropertyEditorSupport;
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
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.IssueCountByFieldChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.IssueCountByFieldCommand;
import com.oblavel.codebeamer.wiki.plugins.command.enums.TrackerItemField;

/**
 * Chart of the number of tracker items per value of a field (e.g. "category", any case); id lists
 * are given comma separated.
 */
public class IssueCountByFieldPlugin extends AbstractCommandWikiPlugin<IssueCountByFieldCommand> {

	public IssueCountByFieldPlugin() {
		// Plain default initializer: no period or grouping binding, only the editors below.
		DefaultWebBindingInitializer initializer = new DefaultWebBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
				// "projectId" and "trackerId" such as 1,2,3 become lists of integers.
				registry.registerCustomEditor(List.class, "projectId", new CommaStringToIntegerListPropertyEditor());
				registry.registerCustomEditor(List.class, "trackerId", new CommaStringToIntegerListPropertyEditor());
				// Applies to every TrackerItemField property, whatever its name.
				registry.registerCustomEditor(TrackerItemField.class, new PropertyEditorSupport() {
					@Override
					public void setAsText(String text) {
						// Blank gives null; other text is trimmed and upper-cased, so " category "
						// binds CATEGORY, and an unknown name makes valueOf throw
						// IllegalArgumentException.
						setValue(text == null || text.trim().isEmpty() ? null : TrackerItemField.valueOf(text.trim().toUpperCase()));
					}
				});
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public IssueCountByFieldCommand createCommand() throws PluginException {
		return new IssueCountByFieldCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, IssueCountByFieldCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		model.put("chartSupport", new HighchartsPluginSupport<IssueCountByFieldCommand>(this, command, new IssueCountByFieldChartRenderer()));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "issueCountByField-plugin.vm";
	}
}
