package com.oblavel.codebeamer.wiki.plugins.mycurrentissues;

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
 * Lists the current issues of the user in the given projects, trackers and releases (comma separated ids).
 */
public class MyCurrentIssuesPlugin extends AbstractCommandWikiPlugin<MyCurrentIssuesCommand> {

	@Autowired
	private IMyCurrentIssuesManager myCurrentIssuesManager;

	/**
	 * projectId, trackerId and releaseId arrive as comma separated text such as "3,7". Each gets
	 * its own editor that turns it into an Integer list before binding.
	 */
	public MyCurrentIssuesPlugin() {
		addPropertyEditorRegistrar((PropertyEditorRegistry registry) -> {
			for (String field : new String[] {"projectId", "trackerId", "releaseId"}) {
				registry.registerCustomEditor(List.class, field, new CommaStringToIntegerListPropertyEditor());
			}
		});
	}

	@Override
	public MyCurrentIssuesCommand createCommand() throws PluginException {
		return new MyCurrentIssuesCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, MyCurrentIssuesCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		model.put("command", command);
		// The search runs for the user returned by getUser(), so the listed items depend on that
		// user.
		model.put("issues", myCurrentIssuesManager.findIssues(getUser(), command));
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "myCurrentIssues-plugin.vm";
	}
}
