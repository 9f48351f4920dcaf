package com.oblavel.codebeamer.wiki.plugins.recentactivities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

/**
 * Lists the recent activities in the given projects ("projectId", comma separated).
 */
public class ActivityStreamPlugin extends AbstractCommandWikiPlugin<ActivityStreamCommand> {

	@Autowired
	private ActivityStreamManager recentActivitiesPluginManager;

	public ActivityStreamPlugin() {
		// Parameters matching no command field are ignored instead of failing the binding, so
		// extra plugin parameters do not break the page.
		setIgnoreUnknownFields(true);
		// projectId is written as comma separated ids and bound as an Integer list.
		addPropertyEditorRegistrar((PropertyEditorRegistry registry) -> registry.registerCustomEditor(List.class, "projectId", new CommaStringToIntegerListPropertyEditor()));
	}

	@Override
	public ActivityStreamCommand createCommand() throws PluginException {
		return new ActivityStreamCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, ActivityStreamCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		model.put("activities", recentActivitiesPluginManager.findActivities(getUser(), command));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "activityStream-plugin.vm";
	}
}
