/*
 * Renders the remaining-time widget as HTML through the remaining-time wiki plugin, which the base
 * class obtains from the injected ObjectFactory. The class itself only lists the widget's
 * attributes and maps each one to the Spring bean that provides its values, chosen by qualifier
 * name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.RemainingTimePlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("remainingTimeWidgetHtmlRenderer")
public class RemainingTimeWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<RemainingTimeWidget, RemainingTimePlugin> {

    /**
     * These providers are field-injected, so they are set only after the constructor returns;
     * calling getValueProviders during construction would put null entries in the map.
     */
    @Autowired
    @Qualifier("remainingTimeProjectListAttributeValueProvider")
    private WidgetAttributeValueProvider remainingTimeProjectListAttributeValueProvider;

    /**
     * Requested under the same bean name as the sprint breakdown renderer's release provider.
     */
    @Autowired
    @Qualifier("releaseListAttributeValueProvider")
    private WidgetAttributeValueProvider releaseListAttributeValueProvider;

    @Autowired
    @Qualifier("automaticReleaseSelectionValueProvider")
    private WidgetAttributeValueProvider automaticReleaseSelectionValueProvider;

    @Autowired
    @Qualifier("applyProjectCalendarBooleanValueProvider")
    private WidgetAttributeValueProvider applyProjectCalendarBooleanValueProvider;

    @Autowired
    public RemainingTimeWidgetHtmlRenderer(ObjectFactory<RemainingTimePlugin> objectFactory,
            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    /**
     * Returns the plain enum values in declaration order; getValueProviders supplies a provider
     * for each of the four.
     */
    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return RemainingTimeWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new HashMap is built on each call. It is keyed by the enum constants, so lookups
        // depend on enum identity, not on the string keys.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(RemainingTimeWidget.Attribute.PROJECT_ID, remainingTimeProjectListAttributeValueProvider);
        valueProviders.put(RemainingTimeWidget.Attribute.RELEASE_ID, releaseListAttributeValueProvider);
        valueProviders.put(RemainingTimeWidget.Attribute.AUTOMATIC_RELEASE_SELECTION, automaticReleaseSelectionValueProvider);
        valueProviders.put(RemainingTimeWidget.Attribute.APPLY_PROJECT_CALENDAR, applyProjectCalendarBooleanValueProvider);
        return valueProviders;
    }
}
