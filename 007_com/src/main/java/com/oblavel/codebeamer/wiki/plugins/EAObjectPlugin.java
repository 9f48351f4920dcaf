/*
 * Renders a wiki plugin through a Velocity template: the base class binds parameters into a fresh
 * command, populateModel exposes that command plus HTML-safe notes built from the plugin body, and
 * the template named below draws the result.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

/**
 * Renders an Enterprise Architect object, using the plugin body as its notes.
 */
@Component
public class EAObjectPlugin extends AbstractCommandWikiPlugin<EAObjectCommand> {
    
    private static final Logger logger = Logger.getLogger(EAObjectPlugin.class);

    @Override
    public EAObjectCommand createCommand() throws PluginException {
        return new EAObjectCommand();
    }

    @Override
    protected Map populateModel(DataBinder binder, EAObjectCommand command, Map params) throws PluginException {
        logger.info("EA Object command: " + (command == null ? "null" : command.toString()));

        Map model = new HashMap();
        model.put("command", command);
        
        String body = StringUtils.trimToEmpty(getStringParameter(params, "_body", ""));
        // Unescaping before escaping keeps already-encoded text from being encoded twice, so
        // "&amp;" and "&" both end up as "&amp;". Each newline then becomes a line break tag.
        model.put("notes", StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(body)).replaceAll("\n", "<br/>"));
        // The title is taken from the bound name.
        command.setTitle(command.getName());
        
        return model;
    }

    @Override
    protected String getTemplateFilename() {
        // The template receives the "command" and "notes" entries of the model.
        return "ea-object-plugin.vm";
    }
}
