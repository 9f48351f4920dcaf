/*
 * Renders the traceability browser wiki macro. Macro parameters are bound onto a
 * TraceabilityParameters, which a named preset from the current project can overwrite and which
 * then gets defaults filled in. TraceabilityUISupport then builds the first-level table rows, plus
 * counts when the header is shown, and the parameter list, which go into the model with display
 * flags. When a baseline id is given, populateModel pushes that baseline as page context and keeps
 * it in a field, and doAfterRender pops it, so the two calls are paired on this instance.
 */
package com.oblavel.codebeamer.wiki.plugins.traceabilityMatrix;

import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.controller.support.TraceabilityBrowserSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityBrowserSetting;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityParameters;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.DefaultWebBindingInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

/**
 * Traceability Browser WIKI macro plugin
 */
@Component
public class TraceabilityBrowserPlugin extends AbstractCommandWikiPlugin<TraceabilityParameters> {

    /**
     * Used here only to look up a preset by name within the current project.
     */
    @Autowired
    @Qualifier("TraceabilityBrowser")
    private TraceabilityBrowserSupport support;

    @Autowired
    private TraceabilityUISupport traceabilityUISupport;

    @Autowired
    private ColoredEntityIconProvider coloredEntityIconProvider;

    /**
     * Holds the baseline pushed in populateModel so that doAfterRender pops the same object; null
     * when nothing is pushed or after it has been popped.
     */
    private Baseline baseline;

    /**
     * Sets the binding initializer used when macro parameters are bound onto the command.
     */
    public TraceabilityBrowserPlugin() {
        setWebBindingInitializer(new DefaultWebBindingInitializer());
    }

    @Override
    protected String getTemplateFilename() {
        return "traceabilityBrowser-plugin.vm";
    }

    @Override
    public TraceabilityParameters createCommand() throws PluginException {
        return new TraceabilityParameters();
    }

    @Override
    protected Map<String, Object> populateModel(DataBinder binder, TraceabilityParameters parameters, Map params) throws PluginException {
        UserDto user = getUser();
        ProjectDto currentProject = getProject();

        //if the preset parameter is specified, we read it and override the parameters with the preset's settings
        if(parameters.getPreset() != null) {
            // A found preset overwrites the fields set below even when the macro gave them
            // directly; baselineId, hideHeader, reverseArrows and ignoreRedundants keep their
            // macro values.
            TraceabilityBrowserSetting preset = support.findPresetByName(currentProject, parameters.getPreset());

            if(preset != null) {
                parameters.setTrackerList(preset.getTrackerList());
                parameters.setInitialTrackerList(preset.getInitialTrackerList());
                parameters.setInitialCbQL(preset.getInitialCbQL());
                // The preset's plain association and relation flags map to the incoming variants.
                parameters.setShowIncomingAssociations(preset.isShowAssociations());
                parameters.setShowIncomingRelations(preset.isShowRelations());
                parameters.setShowOutgoingAssociations(preset.isShowOutgoingAssociations());
                parameters.setShowOutgoingRelations(preset.isShowOutgoingRelations());
                parameters.setExcludeFoldersAndInformation(preset.isExcludeFolders());
                parameters.setShowChildren(preset.isShowChildren());
                parameters.setShowDescription(preset.isShowDescription());
                parameters.setLevelReferenceTypes(preset.getLevelReferenceTypes());
            } else {
                // An unknown preset name stops rendering instead of falling back to the macro's
                // own parameters.
                throw new PluginException("Cannot find '" + parameters.getPreset() + "' preset.");
            }
        }

        // This runs after the preset is applied and only fills in a value the macro left unset.
        if(parameters.getIgnoreRedundants() == null) {
            parameters.setIgnoreRedundants(TraceabilityUISupport.isIgnoreRedundantsInBrowser());
        }

        Map<String, Object> model = new HashMap<>();

        // Null or false gives false, and only an explicit true hides the header; for example, an
        // unset hideHeader shows it and triggers the count query below.
        Boolean hideHeader = parameters.getHideHeader() != null && !parameters.getHideHeader().equals(false) ? true : false;

        if(hideHeader.equals(true)) {
            // With the header hidden, only the rows are built, starting at level 1 and capped at
            // the configured first-level maximum; no counts are computed.
            TraceabilityUISupport.HtmlTable table = traceabilityUISupport.getHtmlTable(getHttpRequest(), user, parameters, parameters.getBaselineId(), 1, TraceabilityUISupport.getMaxFirstLevelElements());
            model.put("rows", table.getRows());
        } else {
            // The left side of the pair, a list of integers, goes into the model as "counts"
            // beside the rows.
            Pair<List<Integer>, TraceabilityUISupport.HtmlTable> result = traceabilityUISupport.getHtmlTableWithCount(getHttpRequest(), user, parameters, parameters.getBaselineId(), 1, TraceabilityUISupport.getMaxFirstLevelElements());
            model.put("rows", result.getRight().getRows());
            model.put("counts", result.getLeft());
        }

        List<TraceabilityUISupport.HtmlParameter> htmlParameters = traceabilityUISupport.getHtmlParameters(user, parameters);

        model.put("htmlParameters", htmlParameters);

        model.put("coloredEntityIconProvider", coloredEntityIconProvider);
        model.put("pluginId", getPluginId());
        model.put("contextPath", getContextPath());
        model.put("command", parameters);
        // reverseArrows and hideWikiBox follow the same rule as hideHeader: null counts as false.
        model.put("reverseArrows", parameters.getReverseArrows() != null && !parameters.getReverseArrows().equals(false) ? true : false);
        model.put("hideHeader", hideHeader);
        model.put("hideWikiBox", parameters.getHideWikiBox() != null && !parameters.getHideWikiBox().equals(false) ? true : false);
        // Passed through as is, so it may be null when neither the macro nor a preset set it.
        model.put("showDescription", parameters.getShowDescription());

        model.put("httpServletRequest", getHttpRequest());
        model.put("newBrowserWindowTarget", UserSettingSupport.getNewBrowserWindowTarget(user));

        //push the baseline as page context for rendering, it is popped in doAfterRender()
        if(parameters.getBaselineId() != null) {
            // The baseline is pushed after the tables are built and stays as page context until
            // doAfterRender pops it.
            baseline = ArtifactDaoImpl.getInstance().getBaseline(parameters.getBaselineId());
            ProviderUtils.pushPageContext(baseline);
        }

        return model;
    }

    @Override
    protected void doAfterRender() {
        // Pops only when a baseline was pushed; clearing the field keeps a later render on this
        // instance from popping it again.
        if(baseline != null) {
            ProviderUtils.popPageContext(baseline);
            baseline = null;
        }
    }
}
