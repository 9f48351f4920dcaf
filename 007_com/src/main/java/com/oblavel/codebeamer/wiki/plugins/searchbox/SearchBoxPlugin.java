/*
 * Renders a wiki search box. For each use it creates a fresh SearchBoxCommand for the macro
 * parameters to be bound to, puts it into the model under "command", and names search.vm as the
 * template that draws the box.
 */
package com.oblavel.codebeamer.wiki.plugins.searchbox;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

@Component
public class SearchBoxPlugin extends AbstractCommandWikiPlugin<SearchBoxCommand> {

    private static final String TEMPLATE_FILENAME = "search.vm";

    @Override
    public SearchBoxCommand createCommand() throws PluginException {
        return new SearchBoxCommand();
    }

    @Override
    protected Map populateModel(DataBinder binder, SearchBoxCommand command, Map params) throws PluginException {
        // The template gets only the bound command, so searchIn and projectId reach it through
        // that object.
        Map<String, Object> model = new HashMap<>();
        model.put("command", command);
        return model;
    }

    @Override
    protected String getTemplateFilename() {
        return TEMPLATE_FILENAME;
    }
}
