package com.oblavel.codebeamer.wiki.plugins;

import java.util.HashMap;
import java.util.Map;

import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTimeIntervalCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.CodeBeamerResourceTrendsCommand;

/**
 * Chart of the resources (such as memory) the server used in the period (the last 1, 2, 3 or 7 days). The chart image is drawn by the
 * chart renderer from the same parameters.
 */
public class CodeBeamerResourceTrendsPlugin extends AbstractTimeIntervalCommandWikiPlugin<CodeBeamerResourceTrendsCommand> {

	@Override
	public CodeBeamerResourceTrendsCommand createCommand() throws PluginException {
		return new CodeBeamerResourceTrendsCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, CodeBeamerResourceTrendsCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		// Only the command goes to the template.
		model.put("command", command);
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "codeBeamerResourceTrends-plugin.vm";
	}
}
