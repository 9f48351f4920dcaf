/*
 * Produces the HTML view of the requirement coverage widget by building on the default widget HTML
 * renderer, which receives a factory for requirement coverage plugin objects, a localized text
 * retriever and a pinned-widget model populator. This subclass adds the widget's attribute list
 * and a mapping from four of its attributes to value providers, each a separately qualified Spring
 * bean. Construction fails at once when any of those four providers is null, so the map built by
 * getValueProviders holds only non-null providers.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.RequirementCoveragePlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("requirementCoverageWidgetHtmlRenderer")
public class RequirementCoverageWidgetHtmlRenderer extends
        AbstractDefaultWidgetHtmlRenderer<RequirementCoverageWidget, RequirementCoveragePlugin> {

    /**
     * Format for the Validate.notNull messages; the %s placeholder receives the parameter name,
     * e.g. "The value sourceTrackerValueProvider must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
    /**
     * Supplies values for the project id attribute; each of the other three provider fields
     * likewise serves one attribute, as paired in getValueProviders.
     */
    private final WidgetAttributeValueProvider projectListAttributeValueProvider;

    private final WidgetAttributeValueProvider trackerListAttributeValueProvider;

    private final WidgetAttributeValueProvider sourceTrackerValueProvider;

    private final WidgetAttributeValueProvider trackerTypeListValueProvider;

    @Autowired
    public RequirementCoverageWidgetHtmlRenderer(final ObjectFactory<RequirementCoveragePlugin> objectFactory,
                                                 @Qualifier("projectListAttributeValueProvider") final WidgetAttributeValueProvider projectListAttributeValueProvider,
                                                 @Qualifier("trackerListAttributeValueProvider") final WidgetAttributeValueProvider trackerListAttributeValueProvider,
                                                 @Qualifier("sourceTrackerValueProvider") final WidgetAttributeValueProvider sourceTrackerValueProvider,
                                                 @Qualifier("trackerTypeListValueProvider") final WidgetAttributeValueProvider trackerTypeListValueProvider,
                                                 @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
                                                 final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
        // Validate.notNull throws NullPointerException with the formatted message for a null
        // provider, so no instance is built with a missing provider; the three superclass
        // arguments are not checked here.
        Validate.notNull(projectListAttributeValueProvider, NULL_MESSAGE_FORMAT, "projectListAttributeValueProvider");
        Validate.notNull(trackerListAttributeValueProvider, NULL_MESSAGE_FORMAT, "trackerListAttributeValueProvider");
        Validate.notNull(sourceTrackerValueProvider, NULL_MESSAGE_FORMAT, "sourceTrackerValueProvider");
        Validate.notNull(trackerTypeListValueProvider, NULL_MESSAGE_FORMAT, "trackerTypeListValueProvider");
        this.projectListAttributeValueProvider = projectListAttributeValueProvider;
        this.trackerListAttributeValueProvider = trackerListAttributeValueProvider;
        this.sourceTrackerValueProvider = sourceTrackerValueProvider;
        this.trackerTypeListValueProvider = trackerTypeListValueProvider;
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // Returns every constant of the widget's Attribute enum, in declaration order.
        return RequirementCoverageWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new map is built on every call, so a caller changing the result does not affect later
        // calls; an attribute with no entry here gets null from a lookup.
        final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(RequirementCoverageWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
        valueProviders.put(RequirementCoverageWidget.Attribute.TARGET_TRACKER_ID, trackerListAttributeValueProvider);
        valueProviders.put(RequirementCoverageWidget.Attribute.SOURCE_TRACKER_ID, sourceTrackerValueProvider);
        valueProviders.put(RequirementCoverageWidget.Attribute.TRACKER_TYPE_ID, trackerTypeListValueProvider);
        return valueProviders;
    }

}
