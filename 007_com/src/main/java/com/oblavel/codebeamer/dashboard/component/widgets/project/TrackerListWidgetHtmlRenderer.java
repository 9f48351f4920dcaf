/*
 * Renders the tracker list dashboard widget by plugging its attributes and value providers into
 * AbstractDefaultWidgetHtmlRenderer, with TrackerListPlugin as the plugin type.
 * getWidgetAttributes supplies the attribute set, and getValueProviders pairs those attributes
 * with injected providers whose obtainValue turns a stored attribute into a string. prepareRequest
 * extends the base request setup: it resolves a revision of the dashboard's wiki page for the
 * current user and stores it on the request under pageRevision.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.TrackerListPlugin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renderer for {@link TrackerListWidget Tracker List Widget}
 */
@Component
@Qualifier("trackerListWidgetHtmlRenderer")
public class TrackerListWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<TrackerListWidget, TrackerListPlugin> {

    /**
     * Each provider field is injected by its Spring bean qualifier and paired with one
     * TrackerListWidget attribute in getValueProviders; this one serves PROJECT_ID.
     */
    @Autowired
    @Qualifier("projectListAttributeValueProvider")
    private WidgetAttributeValueProvider projectListAttributeValueProvider;

    @Autowired
    @Qualifier("multiChoiceTrackerTypeValueProvider")
    private WidgetAttributeValueProvider multiChoiceTrackerTypeValueProvider;

    @Autowired
    @Qualifier("multiChoiceTrackerTypeExcludedValueProvider")
    private WidgetAttributeValueProvider multiChoiceTrackerTypeExcludedValueProvider;

    @Autowired
    @Qualifier("fixedChoiceItemValueProvider")
    private WidgetAttributeValueProvider fixedChoiceItemValueProvider;

    @Autowired
    @Qualifier("fixedChoiceSortingValueProvider")
    private WidgetAttributeValueProvider fixedChoiceSortingValueProvider;

    @Autowired
    @Qualifier("detailedLayoutBooleanValueProvider")
    private WidgetAttributeValueProvider detailedLayoutBooleanValueProvider;

    @Autowired
    @Qualifier("showAllBooleanValueProvider")
    private WidgetAttributeValueProvider showAllBooleanValueProvider;

    @Autowired
    @Qualifier("showMenusBooleanValueProvider")
    private WidgetAttributeValueProvider showMenusBooleanValueProvider;

    @Autowired
    @Qualifier("sortableBooleanValueProvider")
    private WidgetAttributeValueProvider sortableBooleanValueProvider;

    /**
     * Used only in prepareRequest, to read the requested revision number and load that revision of
     * the page.
     */
    @Autowired
    private WikiPageManager wikiPageManager;

    /**
     * Spring constructor injection: the object factory yields TrackerListPlugin instances, and all
     * three dependencies go to the base renderer unchanged.
     */
    @Autowired
    public TrackerListWidgetHtmlRenderer(ObjectFactory<TrackerListPlugin> objectFactory,
            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // Exposes all constants of TrackerListWidget.Attribute, in their declaration order, as
        // this widget's attributes.
        return TrackerListWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new map is built on every call, so each caller gets its own map; it ends up with eight
        // attribute-to-provider pairs keyed by enum constants.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(TrackerListWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
        valueProviders.put(TrackerListWidget.Attribute.TYPES, multiChoiceTrackerTypeValueProvider);
        valueProviders.put(TrackerListWidget.Attribute.TYPES_EXCLUDED, multiChoiceTrackerTypeExcludedValueProvider);
        valueProviders.put(TrackerListWidget.Attribute.ITEMS, fixedChoiceItemValueProvider);
        valueProviders.put(TrackerListWidget.Attribute.SORTING, fixedChoiceSortingValueProvider);
        valueProviders.put(TrackerListWidget.Attribute.DETAILED_LAYOUT, detailedLayoutBooleanValueProvider);
        valueProviders.put(TrackerListWidget.Attribute.SHOW_ALL, showAllBooleanValueProvider);
        valueProviders.put(TrackerListWidget.Attribute.SHOW_MENUS, showMenusBooleanValueProvider);
        return valueProviders;
    }

    @Override
    protected void prepareRequest(HttpServletRequest request, RenderingContext renderingContext) {
        // The base setup runs first, and the page revision is then added on top of whatever that
        // setup placed on the request.
        super.prepareRequest(request, renderingContext);

        Integer revision = wikiPageManager.getWikiPageRevision(request);
        UserDto user = ControllerUtils.getCurrentUser(request);
        // The dashboard id from the rendering context is passed as the page id, together with the
        // current user and the revision number read from the request.
        ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, renderingContext.getDashboard().getId(), revision);
        // Stored as a request attribute named pageRevision, where later rendering steps can read
        // it.
        request.setAttribute("pageRevision", pageRevision);
    }

}
