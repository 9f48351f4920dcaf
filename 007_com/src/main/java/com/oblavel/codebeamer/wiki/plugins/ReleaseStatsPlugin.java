/*
 * Renders release statistics inside a wiki page. The release is resolved from the command's task
 * id, the resolved id is written back into the command, and export mode is set when the wiki
 * context is exporting. The version statistics controller then produces the stats, whose JSON text
 * and the request's version attribute go into the model for the releaseStats-plugin.vm template.
 * When no release can be discovered, rendering fails with an IllegalArgumentException.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.bugs.VersionStatsController;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractAgileWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

public class ReleaseStatsPlugin extends AbstractAgileWikiPlugin<ReleaseStatsCommand> implements ImportableWikiPlugin {
    private static final Logger logger = Logger.getLogger(ReleaseStatsPlugin.class);

    @Autowired
    private VersionStatsController VersionStatsController;

    @Override
    public ReleaseStatsCommand createCommand() throws PluginException {
        return new ReleaseStatsCommand();
    }

    @Override
    protected Map populateModel(DataBinder binder, ReleaseStatsCommand command, Map params) throws PluginException {
        if (logger.isDebugEnabled()) {
            logger.debug("Rendering release plugin for " + command);
        }

        // The task id may be unset here; discoverRelease works from the user, that id and the
        // binder, and a null result ends in the exception below.
        TrackerItemDto release = discoverRelease(getUser(), command.getTask_id(), binder);
        if (release != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Discovered release " + release);
            }

            //set the discovered release
            command.setTask_id(release.getId());

            // By this point the command carries the resolved release id, so the controller call
            // below works on the discovered release.
            HttpServletRequest request = getWikiContext().getHttpRequest();

            // Export is only ever switched on here, never reset to false.
            if (((CodeBeamerWikiContext) getWikiContext()).isExportMode()) {
                command.setExport(true);
            }

            final JsonView jsonView = VersionStatsController.getVersionStatsWithIncludes(request, command, null);
            final String statsHTML = jsonView.getJson();
            Map model = new HashMap();
            model.put("statsHTML", statsHTML);
            // The version is read from request attributes after the stats call, so it reflects
            // whatever is stored there once that call returns.
            model.put("version", request.getAttribute("version"));

            return model;
        }
        throw new IllegalArgumentException("Can not discover release");
    }

    @Override
    protected String getTemplateFilename() {
        return "releaseStats-plugin.vm";
    }

    @Override
    public Map<String, Integer> getReferenceParameterMappings() {
        // Both the releaseId and trackerId parameters are declared as tracker item references.
        return new HashMap<String, Integer>() {
            {
                put("releaseId", EntityCache.TRACKER_ITEM_TYPE);
                put("trackerId", EntityCache.TRACKER_ITEM_TYPE);
            }
        };
    }
}
