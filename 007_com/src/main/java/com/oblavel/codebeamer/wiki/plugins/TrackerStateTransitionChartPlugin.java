package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.plugin.WikiPlugin;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.StateTransitionComponent;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin;
import com.oblavel.codebeamer.wiki.plugins.util.WikiPluginUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders the state transition diagram of a tracker (revision) on a wiki page.
 *
 */
public class TrackerStateTransitionChartPlugin extends AbstractCodeBeamerWikiPlugin implements WikiPlugin, ImportableWikiPlugin {

    @Autowired
    private StateTransitionComponent stateTransitionComponent;

    /** parameter of a tracker revision */
    public static final String REVISION = "revision";

    /** parameter for getting the distance limit of state transition chart */
    public static final String DISTANCE = "distance";

    /** parameter for getting the show obsolete status flag */
    public static final String SHOW_OBSOLETE = "showObsolete";

    /**
     * Generates the state transition diagram of the tracker given by the parameters.
     *
     * @param context
     *            The current page
     * @param params
     *            the plugin parameters
     * @return the diagram html, or an empty string if there is no request
     * @throws PluginException
     *             if the tracker is not found or not accessible
     * @see com.calsanix.jspwiki.plugin.WikiPlugin#execute(com.calsanix.jspwiki.WikiContext, java.util.Map)
     */
    @Override
    public String execute(final WikiContext context, final Map params) throws PluginException {
        // Without an HTTP request nothing can be autowired or authorized, so an empty string is
        // rendered.
        final HttpServletRequest request = context.getHttpRequest();
        String result = "";

        if (request == null) {
            return result;
        }

        // The plugin is not a Spring bean; this injects stateTransitionComponent and must run
        // before it is used.
        ControllerUtils.autoWire(this, request);

        final UserDto user = ControllerUtils.getCurrentUser(request);

        // createInteger returns null for a missing parameter and throws NumberFormatException for
        // non-numeric text.
        final Integer trackerId = NumberUtils
                .createInteger(WikiPluginUtils.getParameter(params, "trackerId"));

        final Integer revision = NumberUtils.createInteger(WikiPluginUtils.getParameter(params, TrackerStateTransitionChartPlugin.REVISION));

        // A missing or invalid distance becomes 0, and values are capped at 2; e.g. "5" gives 2,
        // "abc" gives 0. Negative values are not raised.
        final int distance = Math.min(NumberUtils.toInt(WikiPluginUtils.getParameter(params, TrackerStateTransitionChartPlugin.DISTANCE), 0), 2);

        boolean showObselete = false;
        try {
            // Boolean.valueOf gives true only for "true", ignoring case, and false for anything
            // else, including null.
            showObselete = Boolean.valueOf(WikiPluginUtils.getParameter(params, TrackerStateTransitionChartPlugin.SHOW_OBSOLETE));
        } catch (Exception e) {
            showObselete = false;
        }

        final ArtifactRevision found = (ArtifactRevision) ArtifactDaoImpl.getInstance().findRevision(user, trackerId, revision);

        // A missing revision, no access, or a revision that is not a tracker all lead to the same
        // access exception.
        if (found != null && found.getDto() instanceof TrackerDto) {
            final TrackerDto tracker = (TrackerDto)found.getDto();
            result = stateTransitionComponent.generateStateTransitionDiagram(context, request, user, tracker,
                    distance, MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName(), true, null, null, showObselete);
        } else {
            throw new PluginException(user + " has no access to tracker: " + trackerId);
        }

        return result;
    }

    @SuppressWarnings("serial")
    @Override
    public Map<String, Integer> getReferenceParameterMappings() {
        // Declares trackerId as a tracker reference, so it can be remapped when the page is
        // imported.
        return new HashMap<String, Integer>() {
            {
                this.put("trackerId", EntityCache.TRACKER_TYPE);
            }
        };
    }

}
