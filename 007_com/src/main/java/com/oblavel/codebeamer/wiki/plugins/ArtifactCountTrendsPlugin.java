package com.oblavel.codebeamer.wiki.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.controller.support.CommaStringToStringListPropertyEditor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTimeIntervalCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactCountTrendsCommand;

/**
 * Chart of the number of documents or wiki pages ("type") in the projects ("projectId") with the tags ("tag") per period; lists are
 * given comma separated. The chart image is drawn by the chart renderer from the same parameters.
 */
public class ArtifactCountTrendsPlugin extends AbstractTimeIntervalCommandWikiPlugin<ArtifactCountTrendsCommand> {

	public ArtifactCountTrendsPlugin() {
		// Starts from the time interval initializer so period and grouping still bind; only the
		// list editors are added.
		AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer initializer = new AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer();
		initializer.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
			@Override
			public void registerCustomEditors(PropertyEditorRegistry registry) {
				// "projectId" such as 1,2 becomes a list of integers.
				registry.registerCustomEditor(List.class, "projectId", new CommaStringToIntegerListPropertyEditor());
				// "tag" such as a,b becomes a list of strings.
				registry.registerCustomEditor(List.class, "tag", new CommaStringToStringListPropertyEditor());
			}
		});
		setWebBindingInitializer(initializer);
	}

	@Override
	public ArtifactCountTrendsCommand createCommand() throws PluginException {
		return new ArtifactCountTrendsCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, ArtifactCountTrendsCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		// Only the command goes to the template; no chart support object is built here.
		model.put("command", command);
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "artifactCountTrends-plugin.vm";
	}
}
