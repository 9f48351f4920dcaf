/*
 * Resolves a diagram image for wiki markup and builds the model that the plugin's template
 * renders. The command must carry a GUID, which is joined with an extension (png unless one is
 * given) to form a reference. The inlined resource provider turns that reference into a URL. A
 * missing GUID, a resolution error or a blank URL each raises a PluginException with a localized
 * message. The model holds the command, the URL and a localized tooltip made from the diagram's
 * name, dates and GUID.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiException;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiInlinedResourceProvider;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

/**
 * Inserts an image of the Enterprise Architect diagram into the Wiki markup.
 */
@Component
public class EAAttachmentPlugin extends AbstractCommandWikiPlugin<EAAttachmentCommand> {
    
    private static final Logger logger = Logger.getLogger(EAAttachmentPlugin.class);

    @Override
    public EAAttachmentCommand createCommand() throws PluginException {
        return new EAAttachmentCommand();
    }

    @Override
    protected Map populateModel(DataBinder binder, EAAttachmentCommand command, Map params) throws PluginException {
        logger.info("EA Atachment command: " + (command == null ? "null" : command.toString()));

        Map model = new HashMap();
        model.put("command", command);
        WikiContext context = getWikiContext();
        HttpServletRequest request = context.getHttpRequest();
        // The request locale is used for every message lookup below, and each lookup passes an
        // English default for when no key matches.
        Locale locale = request.getLocale();
        
        MessageSource messageSource = ControllerUtils.getMessageSource(request);

        // check mandatory parameters
        if (StringUtils.isBlank(command.getGuid())) {
            throw new PluginException(messageSource.getMessage("wiki.ea.error.guid", null, "Diagram GUID is not specified!", locale));
        }
        
        // construct the image URL
        String extension = "png";
        if (StringUtils.isNotBlank(command.getExtension())) {
            extension = command.getExtension();
        }
        // For example, GUID "abc" with no extension gives "abc.png", while extension "svg" gives
        // "abc.svg".
        String imageUri = command.getGuid() + "." + extension;
        String imageUrl = null;
        try {
            // The cast means the current wiki context must be a CodeBeamerWikiContext, or a
            // ClassCastException is thrown.
            imageUrl = WikiInlinedResourceProvider.getInstance().getArtifactOrAttachmentUrlByReference((CodeBeamerWikiContext)context, imageUri);
        } catch (WikiException e) {
            logger.warn("Image URL cannot be resolved for URI: " + imageUri, e);
            throw new PluginException(messageSource.getMessage("wiki.ea.error.url", new String[] { imageUri }, "Image URL cannot be resolved for URI: {0}!", locale));
        }
        // The provider can return a blank URL without throwing, so that case is turned into the
        // same error as a failed lookup.
        if (StringUtils.isBlank(imageUrl)) {
            throw new PluginException(messageSource.getMessage("wiki.ea.error.url", new String[] { imageUri }, "Image URL cannot be resolved for URI: {0}!", locale));
        }
        model.put("imageURL", imageUrl);

        // The title is copied from the name, and the tooltip fills placeholders {0} to {3} with
        // name, created, modified and GUID.
        command.setTitle(command.getName());
        model.put("imageTitle", messageSource.getMessage("wiki.ea.image.title", new String[] { 
                command.getName(),
                command.getCreated(),
                command.getModified(),
                command.getGuid()
            },
            "Diagram name: {0}, Created: {1}, Modified: {2}, GUID: {3}",
            locale));
        
        return model;
    }

    @Override
    protected String getTemplateFilename() {
        return "ea-attachment-plugin.vm";
    }
}
